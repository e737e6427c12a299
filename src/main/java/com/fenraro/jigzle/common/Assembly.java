package com.fenraro.jigzle.common;

import java.util.ArrayList;
import java.util.Iterator;

// a root contour together with the other contours merged into it

class Assembly {
    private Polygon root;
    private ArrayList<Polygon> others;

    public Assembly() {
        this.root = new Polygon();
        others = new ArrayList<Polygon>();
    }

    public Polygon getRoot() {
        return root;
    }

    public ArrayList<Polygon> getOthers() {
        return others;
    }

    // merge two assemblies into a new one
    public Assembly merge(Assembly other) {
        Assembly assembly = new Assembly();
        if (root.markShared(other.root)) { // do roots of the two assemblies touch?
            // takeRoot returns false when no piece has orientation 1, but it has already put those
            // pieces into others. That is why others is cleared before the other root is split
            // instead.
            if (!assembly.takeRoot(root.splitBy(other.root))) { // no root found, split the other way instead
                other.root.markShared(root);
                ArrayList<Polygon> otherContours = other.root.splitBy(root);
                assembly.others.clear();
                assembly.takeRoot(otherContours);
            }
            // Both assemblies' remaining contours are carried over whichever root was split.
            assembly.addOthers(others);
            assembly.addOthers(other.others);
        }
        else {
            Assembly assemblyWithRoot, assemblyWithoutRoot;
            // The assembly whose others contain a connector of the other root keeps its root. Its
            // first contour that shares with the other root is split, and the rest are copied
            // unchanged.
            if (overlaps(other)) {
                assemblyWithRoot = this;
                assemblyWithoutRoot = other;
            }
            else {
                assemblyWithRoot = other;
                assemblyWithoutRoot = this;
            }
            assembly.root = assemblyWithRoot.root;
            boolean split = false;
            Polygon otherRoot = assemblyWithoutRoot.root;
            for (Polygon contour : assemblyWithRoot.others) { // split the first contour that shares with the other root
                if (!split) {
                    if (contour.markShared(otherRoot)) {
                        // A piece with orientation 1 replaces the root copied above.
                        assembly.takeRoot(contour.splitBy(otherRoot));
                        split = true;
                    }
                    else
                        assembly.addOther(contour);
                }
                else
                    assembly.addOther(contour);
            }
            assembly.addOthers(assemblyWithoutRoot.others); // add the others
        }
        return assembly;
    }

    private boolean overlaps(Assembly other) {
        for (Polygon contour : others)
            for (Connector connector : other.root)
                if (contour.contains(connector))
                    return true;
        return false;
    }

    // a contour with orientation 1 becomes the root, all others are added to the others
    public boolean takeRoot(ArrayList<Polygon> contours) {
        boolean ok = false;
        // If several pieces have orientation 1, the last one becomes the root.
        for (Polygon contour : contours)
            if (contour.getOrientation() == 1) {
                root = contour;
                ok = true;
            }
            else
                others.add(contour);
        return ok;
    }

    public void addOthers(ArrayList<Polygon> contours) {
        others.addAll(contours);
    }

    public void addOther(Polygon contour) {
        others.add(contour);
    }

    public ArrayList<Polygon> toList() {
        ArrayList<Polygon> contours = new ArrayList<Polygon>();
        // The root always comes first in the list.
        contours.add(root);
        contours.addAll(others);
        return contours;
    }
}
