package expo.modules.ninexmusic;

public final class R {
  private R() {}
}
