package com.telrorix.tvxray;

public final class R {
  private R() {
  }
}
