/**
 * Every test runs in one Robolectric sandbox (native graphics, for the start's screenshots), so
 * all test classes share AppRun's one stub server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.teltetec.babaoti;

import org.robolectric.annotation.GraphicsMode;
