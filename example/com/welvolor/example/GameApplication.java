package com.welvolor.example;

import com.welvolor.android.BRApplication;

/**
 * The example game's Application: extending BRApplication attaches and starts the SDK.
 */
public class GameApplication extends BRApplication {
}
