package com.wm.app.b2b.server;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for an integration server package: its properties are the values of
 * packages/NAME/manifest.v3.
 */
public class Package {

  private final String name;

  Package(String name) {
    this.name = name;
  }

  /**
   * Gets the manifest value of that name, or null if it has none.
   */
  @SneakyThrows
  public Object getProperty(String key) {
    NodeList values = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File("packages/" + name + "/manifest.v3")).getElementsByTagName("value");
    for(int i = 0; i < values.getLength(); i++) {
      Element value = (Element)values.item(i);
      if(key.equals(value.getAttribute("name"))) {
        return value.getTextContent();
      }
    }
    return null;
  }
}
