package game;

/**
 * Type of Unit.handler; nothing calls it.
 */
interface Listener {
}
