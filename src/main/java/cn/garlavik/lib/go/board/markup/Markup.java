/*
 * Lists each kind of board markup with the painter that draws it. Each constant also holds its own
 * list of intersections and a map from intersection to label text. Because enum constants are
 * single shared instances, these collections act as global state for that kind. Every caller that
 * adds or clears sees the same data.
 */
package cn.garlavik.lib.go.board.markup;

import cn.garlavik.lib.go.Intersection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum Markup {
    LABEL(new LabelPainter()),
    CIRCLE(new CirclePainter()),
    MARK(new MarkPainter()),
    SQUARE(new SquarePainter()),
    TRIANGLE(new TrianglePainter()),
    ALLOW(new AllowPainter()),
    AVOID(new AvoidPainter()),;

    private IMarkupPainter mPainter;
    /**
     * Keeps insertion order and allows duplicates, since adding never checks what is already
     * present.
     */
    private List<Intersection> mIntersections = new ArrayList<>();
    /**
     * Lookups rely on Intersection's equals and hashCode, so an equal but distinct instance finds
     * the same label.
     */
    private Map<Intersection, String> mLabelMap = new HashMap<>();

    Markup(IMarkupPainter painter) {
        mPainter = painter;
    }

    public IMarkupPainter getPainter() {
        return mPainter;
    }

    public Markup addIntersection(Intersection intersection) {
        mIntersections.add(intersection);
        return this;
    }

    public Markup addIntersections(List<Intersection> intersections) {
        mIntersections.addAll(intersections);
        return this;
    }

    /**
     * Clears the labels as well as the positions, so both collections are emptied together.
     */
    public Markup clearIntersections() {
        mIntersections.clear();
        mLabelMap.clear();
        return this;
    }

    public List<Intersection> getIntersections() {
        // Returns the live list, not a copy, so callers see later additions and can modify it
        // directly.
        return mIntersections;
    }

    public Markup putLabel(Intersection intersection, String label) {
        mLabelMap.put(intersection, label);
        return this;
    }

    public String getLabel(Intersection intersection) {
        // Returns null for an intersection that was never given a label.
        return mLabelMap.get(intersection);
    }
}
