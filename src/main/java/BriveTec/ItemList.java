package BriveTec;

import java.util.ArrayList;

/**
 * An ordered list of a statement's items.
 */
public class ItemList<T> extends ArrayList<T> {
}
