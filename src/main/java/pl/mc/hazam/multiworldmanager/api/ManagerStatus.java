package pl.mc.hazam.multiworldmanager.api;

/**
 * Stan techniczny gotowości manager, niezależny od liczby zarejestrowanych światów.
 */
public enum ManagerStatus {
  /**
   * Read from ManagerSnapshot.status, which the record never checks for null.
   */
  INITIALIZING,
  READY,
  INVALID_CONFIGURATION,
  FAILED,
  STOPPED
}
