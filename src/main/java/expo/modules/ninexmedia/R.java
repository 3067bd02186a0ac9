package expo.modules.ninexmedia;

public final class R {
  private R() {
  }

}
