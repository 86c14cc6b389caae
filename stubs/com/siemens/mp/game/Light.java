// Stand-in for the Siemens phone: its backlight (com.siemens.mp.game.Light), which MicroEmulator lacks.
// It only makes the light's state visible, one printed line per call.
package com.siemens.mp.game;

public class Light {

  public static void setLightOn() {
    System.out.println("Light: on");
  }

  public static void setLightOff() {
    System.out.println("Light: off");
  }
}
