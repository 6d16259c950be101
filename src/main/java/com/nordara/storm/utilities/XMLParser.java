/*
 * Every lookup searches only the given list or node and never descends into children.
 */
package com.nordara.storm.utilities;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lookups on a parsed DOM tree. Each returns null for a missing element or attribute; callers
 * check for it.
 */
public class XMLParser {

	/**
	 * The first element in nodes named tagName.
	 */
	public static Node getNode(String tagName, NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Text, comment and other non-element nodes are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * The text of that element, untrimmed. An empty element gives null as well.
	 */
	public static String getNodeValue(String tagName, NodeList nodes) {
		Node node = getNode(tagName, nodes);
		// The first child is taken as the text. If the element starts with a child element
		// instead, DOM gives that child a null node value, so the result is null.
		Node text = node == null ? null : node.getFirstChild();
		return text == null ? null : text.getNodeValue();
	}

	public static String getNodeAttr(String attrName, Node node) {
		// node must be an element, since getAttributes is null for other node types.
		Node attr = node.getAttributes().getNamedItem(attrName);
		return attr == null ? null : attr.getNodeValue();
	}
}
