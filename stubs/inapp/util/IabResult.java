package inapp.util;

/**
 * Stand-in for IabResult of the Google Play In-app Billing v3 sample helper: a response code
 * (0 = OK) and its message.
 */
public class IabResult {
  private final int response;
  private final String message;

  public IabResult(int response, String message) {
    this.response = response;
    this.message = message;
  }

  public int getResponse() {
    return response;
  }

  public String getMessage() {
    return message;
  }

  public boolean isSuccess() {
    return response == 0;
  }

  public boolean isFailure() {
    return !isSuccess();
  }

  @Override public String toString() {
    return "IabResult: " + message + " (response " + response + ")";
  }
}
