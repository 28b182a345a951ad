/*
 * Holds an image object together with its size, size hint and title. An instance with no size or
 * object can borrow them from a static shared object, which setSharedObject sets. The objectSet
 * flag tells apart an instance never given an object, which falls back to the shared one, from one
 * whose object was cleared, which yields null. Each construction takes the next value of a static
 * counter as its id.
 */
package app.dialogs;

import rtf.Dimensioned;

public class CachedImage implements Dimensioned {
   /**
    * Counts constructions across all instances, so the first instance gets id 1.
    */
   private static int instanceCounter = 0;
   private static Object sharedObject = null;
   private static int sharedWidth = 0;
   private static int sharedHeight = 0;
   private int width = 0;
   private int height = 0;
   private String title = null;
   private Object object = null;
   private int sizeHint = 0;
   private boolean objectSet = false;
   // Sequence number of this instance
   private int id = 0;


   public CachedImage(Object object, int width, int height, int sizeHint, String title){
      super();
      this.width = width;
      this.height = height;
      this.sizeHint = sizeHint;
      this.object = object;
      this.title = title;
      if(object != null) {
         this.objectSet = true;
      }

      ++instanceCounter;
      this.id = instanceCounter;
   }

   public static Object getSharedObject() {
      return sharedObject;
   }

   public static void setSharedObject(Object object, int width, int height) {
      // Once a non-null object is stored, later calls change nothing, so the shared size stays
      // fixed.
      if(sharedObject == null) {
         sharedObject = object;
         sharedWidth = width;
         sharedHeight = height;
      }

   }

   @Override
   public int getHeight() {
      // A width or height of zero or below counts as unset. For example, height 0 with a shared
      // object of height 120 reports 120, or 0 when there is no shared object.
      if(this.height > 0) {
         return this.height;
      } else {
         return sharedObject != null?sharedHeight:0;
      }
   }

   public Object getObject() {
      if(this.object != null) {
         return this.object;
      } else if(!this.objectSet) {
         return sharedObject;
      } else {
         return null;
      }
   }

   public int getSizeHint() {
      return this.object != null?this.sizeHint:0;
   }

   public String getTitle() {
      return this.title;
   }

   @Override
   public int getWidth() {
      if(this.width > 0) {
         return this.width;
      } else {
         return sharedObject != null?sharedWidth:0;
      }
   }

   public boolean hasObject() {
      return this.objectSet;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   void setObjectSet(boolean objectSet) {
      this.objectSet = objectSet;
   }

   public void setSizeHint(int sizeHint) {
      this.sizeHint = sizeHint;
   }

   public void setWidth(int width) {
      this.width = width;
   }

   /**
    * Alternates between two states: it stores the argument when no object is held and clears the
    * object otherwise. objectSet is left unchanged.
    */
   public void toggleObject(Object object) {
      Object value = object;
      if(this.object != null) {
         value = null;
      }

      this.object = value;
   }

   public CachedImage(String title) {
      this(null, 0, 0, 0, title);
   }

   void clearObject() {
      this.objectSet = false;
      this.sizeHint = 0;
      this.object = null;
   }
}
