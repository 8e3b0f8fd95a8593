/* Stand-in for EasyPhotos (com.huantansheng.easyphotos): see EasyPhotos. The album stand-in shows no images. */
package com.huantansheng.easyphotos.engine;

public interface ImageEngine {
}
