package com.telrorix.tvxray;

import com.telrorix.tvxray.common.ITvxManager;

/**
 * Default TvX manager that relies entirely on the no-op defaults of {@link ITvxManager}.<br />
 * Replace this class with a custom implementation where real TvX behaviour is needed.
 */
public class TvxManager implements ITvxManager {
  // Default implementation is empty
}
