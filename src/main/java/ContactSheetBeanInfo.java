/**
 * Bean info for ContactSheet
 */
public class ContactSheetBeanInfo extends java.beans.SimpleBeanInfo
   {
   }
