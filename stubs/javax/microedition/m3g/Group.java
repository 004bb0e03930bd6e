// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (!children.contains(child)) {
            children.addElement(child);
        }
    }

    public void removeChild(Node child) {
        children.removeElement(child);
    }
}
