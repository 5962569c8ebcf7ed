package core;

/**
 * The main screen's state holder. The activity keeps one; nothing is stored in it yet.
 */
public class MainState {
}
