package com.norderen;

public final class R {
  private R() {}
}
