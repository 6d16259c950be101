/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.nordara.storm.logger;

public class StormConsole {
}
