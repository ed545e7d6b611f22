package jp.calvotec.simpleaf_free;

/**
 * The page session's listener, which the main activity registers; it has no members, so
 * implementing it adds no methods.
 */
public interface PageListener {
}
