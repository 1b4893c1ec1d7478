/*
 * Holds a rectangle's position, size, offsets and spacing, together with an image and several UI
 * component objects; class loading, and the matching static hook, report "ct" to MultiME.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

class FrameState {
   int x;
   int y;
   int width;
   int height;
   int offsetX;
   int offsetY;
   int spacing;
   public Image image;
   public ContentPane contentPane;
   public ContactList contactList;
   public DialogBox dialogBox;
   public TextEditor textEditor;
   public MenuList menuList;
   public PopupPanel popupPanel;

   static {
      MultiME.classLoaded("ct");
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ct");
   }

   public static void staticSuperCleaningRoutine() {}
}
