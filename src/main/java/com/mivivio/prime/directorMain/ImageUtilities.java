package com.mivivio.prime.directorMain;

/**
 * The app's name for the shared bitmap helpers; the one implementation is
 * com.c2.comm.utilities.ImageUtilities, whose static methods (getCroppedBitmap and the rest) this
 * class inherits.
 */
public class ImageUtilities extends com.c2.comm.utilities.ImageUtilities {
}
