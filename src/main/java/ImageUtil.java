/*
 * Switches the display backlight through DeviceControl, with lightsOn following it. Also loads PNG
 * resources into new mutable images cropped at a given offset, returning null when the resource
 * cannot be read.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
  public static final String[] keyLetters = {
    " ", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz", "*"
  };



  public static boolean lightsOn = false;


  public static final void turnLightsOff() {
    // Light 0 at level 0 here and level 100 in turnLightsOn.
    DeviceControl.setLights(0, 0);
    lightsOn = false;
  }

  public static final void turnLightsOn() {
    DeviceControl.setLights(0, 100);
    lightsOn = true;
  }


  public static final Image loadImageRegion(String imgName, int xPos, int yPos, int width, int height) {
    try {
      Image backBuffer = Image.createImage(imgName);
      return cropImage(backBuffer, xPos, yPos, width, height);
    } catch (IOException e) {
      return null;
    }
  }


  public static final Image loadImageCrop(String imgName, int xPos, int yPos) {
    try {
      Image backBuffer = Image.createImage(imgName);
      // The copy keeps the source's full size, so a non-zero offset leaves a strip at the right
      // and bottom that the source does not cover.
      return cropImage(backBuffer, xPos, yPos, backBuffer.getWidth(), backBuffer.getHeight());
    } catch (IOException e) {
      return null;
    }
  }


  private static Image cropImage(Image backBuffer, int xPos, int yPos, int width, int height) {
    Image img = Image.createImage(width, height);


    if (xPos + width > backBuffer.getWidth() || yPos + height > backBuffer.getHeight()) {
      img.getGraphics().setClip(0, 0, width, height);
    }


    // Drawing at the negated offset puts source pixel (xPos, yPos) at the copy's origin.
    img.getGraphics().drawImage(backBuffer, -xPos, -yPos, Graphics.TOP | Graphics.LEFT);

    return img;
  }
}
