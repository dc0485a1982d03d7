/**
 * Thrown when an image download was cancelled before every image was read.
 */
public final class FormatException extends Exception {}
