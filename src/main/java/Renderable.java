/**
 * Marker interface of the game objects. Unit implements it; no member is read through it.
 */
interface Renderable {
}
