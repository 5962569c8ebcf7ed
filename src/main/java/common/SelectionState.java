package common;

/**
 * The main screen's selection state. The activity keeps one; nothing is stored in it yet.
 */
public class SelectionState {
}
