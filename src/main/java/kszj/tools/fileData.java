/*
 * Holds a name paired with an integer type as public fields.
 */
package kszj.tools;

public class fileData {  
       public int type;  
       public String name;
}
