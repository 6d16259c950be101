/*
 * Keeps a bounded history of formatted log lines in memory. Log4j builds the appender through the
 * plugin factory, and each event is formatted by the layout and pushed onto a deque that drops its
 * oldest line once full. Readers get a copy of the lines. append and getMessages lock the same
 * instance, so a copy never sees a half-updated deque.
 */
package com.nordara.storm.logger;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log4j appender that keeps the last MAX_MESSAGES formatted log lines in memory. WALogger's
 * log4j2.xml declares it as "InMemoryAppender"; InMemoryAppenderHelper looks it up.
 */
@Plugin(name = "InMemoryAppender", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE)
public class InMemoryAppender extends AbstractAppender {
	/**
	 * Upper bound on kept lines; at this size each new line first evicts the oldest one.
	 */
	private static final int MAX_MESSAGES = 1000;
	private final ArrayDeque<String> messages = new ArrayDeque<>();

	private InMemoryAppender(String name, Layout<? extends Serializable> layout) {
		// No filter is passed and ignoreExceptions is true, so every event reaches append.
		super(name, null, layout, true, Property.EMPTY_ARRAY);
	}

	@PluginFactory
	public static InMemoryAppender createAppender(@PluginAttribute("name") String name,
			@PluginElement("Layout") Layout<? extends Serializable> layout) {
		// Falls back to the default pattern layout, so getLayout() in append never returns null.
		return new InMemoryAppender(name, layout != null ? layout : PatternLayout.createDefaultLayout());
	}

	@Override
	public synchronized void append(LogEvent event) {
		// Checked before adding: the 1001st event removes the head first, leaving exactly 1000
		// lines.
		if (messages.size() == MAX_MESSAGES) {
			messages.removeFirst();
		}
		messages.addLast(getLayout().toSerializable(event).toString());
	}

	/**
	 * The kept lines, oldest first.
	 */
	public synchronized List<String> getMessages() {
		// Copied under the lock, so callers can iterate while appends continue.
		return new ArrayList<>(messages);
	}
}
