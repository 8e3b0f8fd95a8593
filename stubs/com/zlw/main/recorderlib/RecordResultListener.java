/* Stand-in for the recorder library (com.zlw.main.recorderlib): see RecordManager. */
package com.zlw.main.recorderlib;

import java.io.File;

public interface RecordResultListener {
    void onResult(File result);
}
