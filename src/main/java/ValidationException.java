/**
 * Checked exception with no members beyond those inherited from Exception.
 */
public final class ValidationException extends Exception {}
