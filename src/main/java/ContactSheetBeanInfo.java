/**
 * Bean info for ContactSheetBean
 */
public class ContactSheetBeanInfo
   {
   }
