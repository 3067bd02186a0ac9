package expo.modules.ninexidentify;

public final class R {
  private R() {
  }

}
