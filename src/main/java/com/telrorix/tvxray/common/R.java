package com.telrorix.tvxray.common;

public final class R {
  private R() {
  }
}
