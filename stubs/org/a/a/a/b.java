package org.a.a.a;

import java.io.Reader;
import java.io.StringReader;

import org.a.a.a_2;
import org.a.a.c;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;

/**
 * Stand-in for the YAML library's parser, under the name the license code uses. SnakeYAML does the
 * parsing; mappings come back as c, sequences as a_2 and every scalar as its String text.
 */
public class b {

  public Object a(Reader reader, Object options) {
    return a(new Yaml().compose(reader));
  }

  public Object a(String yaml, Object options) {
    return a(new StringReader(yaml), options);
  }

  private static Object a(Node node) {
    if(node instanceof MappingNode) {
      c map = new c();
      for(NodeTuple entry : ((MappingNode)node).getValue()) {
        map.put(a(entry.getKeyNode()), a(entry.getValueNode()));
      }
      return map;
    }
    if(node instanceof SequenceNode) {
      a_2 list = new a_2();
      for(Node item : ((SequenceNode)node).getValue()) {
        list.add(a(item));
      }
      return list;
    }
    return (node == null) ? null : ((ScalarNode)node).getValue();
  }
}
