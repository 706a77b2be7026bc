package engine.text;

import engine.core.Rect;

/**
 * An inline picture named by a tag such as \hp: frame 0 of the markup's sprite at index,
 * laid out by its frame bounds.
 */
public class Icon {
    final String id;
    final int index;
    final Rect bounds;

    public Icon(String id, int index, Rect bounds) {
        this.id = id;
        this.index = index;
        this.bounds = bounds;
    }
}
