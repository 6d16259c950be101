/*
 * Contract for statistics packages, exposing a StatPackageTypes tag and redeclaring toString.
 */
package com.nordara.storm.streaming.applications.statistics;

public interface IStatPackage {
    StatPackageTypes getStatType();
    String toString();
}
