package readext;

/** An extension of the reader that a plug-in may bring; the reader holds none. */
public interface ReadExtension {
}
