// Stand-in for the native recognition engine's data descriptor (the engine can't be had here):
// tells the engine how the bytes of one mode are laid out.
package com.veldenia.smma;

public abstract class DataDescriptor {
}
