/**
 * Bean info for ContactSheetBean
 */
public class ContactSheetBeanInfo extends java.beans.SimpleBeanInfo
   {
   }
