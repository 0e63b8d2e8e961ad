package com.cybetix.image_tools;

public final class R {
  private R() {}
}
