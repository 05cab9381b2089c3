/*
 * Declares the page variable for a tag that has an id attribute: a String with that name, which
 * matches the page attribute doEndTag stores.
 */
package com.cj.google;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVar extends TagExtraInfo {

	   public VariableInfo[] getVariableInfo(TagData td) {
	      String var = td.getAttributeString("id");
	      // Without an id, no variable is declared.
	      if ( var == null ) {
	         return null;
	      }
	      // true marks the variable as newly declared, and AT_END makes it usable after the end
	      // tag.
	      VariableInfo vi = new VariableInfo(var, "java.lang.String",true,VariableInfo.AT_END);
	      return new VariableInfo[] { vi };
	   }
}
