/*
 * Holds a single permission-name string constant in a nested static class.
 */
package com.elnonix.extra.full;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "telescope.extrazoom.extrazoomtelescope.bigzoomcamera.MegaZoom.permission.C2D_MESSAGE";
  }
}
