package jp.calvotec.simpleaf_free;

/**
 * Marker type with no members, so implementing it adds no methods.
 */
public interface PlainMarker {
}
