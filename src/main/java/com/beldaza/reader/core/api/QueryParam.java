package com.beldaza.reader.core.api;

import com.beldaza.reader.core.util.AppException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

/** Query parameter class.
 */
public class QueryParam implements Comparable
{
   /**
    * Equality, hashing and ordering all use the name only. Two parameters with the same name but
    * different values are equal.
    */
   protected String name;
   protected String value;
   
   @Override
   public int compareTo(Object p)
   {
      // Any argument that is not a QueryParam throws ClassCastException.
      return compareToParam((QueryParam)p);
   }
   
   public QueryParam(String name, String value)
   {
      this.name = name;
      this.value = value;
   }
   
   /** Get parameter name.
    * @return Query parameter name
    */
   public String getName()
   {
      return name;   
   }
   
   /** Get parameter value.
    * @return Query parameter value
    */
   public String getValue()
   {
      return value;      
   }
   
   public String toQueryPart(boolean first, boolean escape) {
      try {
         // Only the value is URL-encoded; the name is always appended as given. URLEncoder turns a
         // space into '+'.
         String part = name + "=" + (escape ? URLEncoder.encode(value, "UTF-8") : value);
         if (!first)
            part = "&" + part;
         return part;

      } catch (UnsupportedEncodingException e) {
         // UTF-8 is a charset every Java platform must support, so this is not reached in
         // practice.
         throw new AppException(e);
      }
   }
   
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      QueryParam other = (QueryParam) obj;
      if (name == null) {
         if (other.name != null)
            return false;
      } else if (!name.equals(other.name))
         return false;
      return true;
   }

   public int compareToParam(QueryParam param)
   {
      // A null name throws NullPointerException here, although equals and hashCode accept it.
      return name.compareTo(param.name);
   }
   
   /** Build query by concatenating different query parameters.
    * <i>key1=value1&key2=value2&...&keyN=valueN</i>
    * @param params List of query parameters
    * @return Built query from query parameters
    */
   public static String buildQuery(LinkedList<QueryParam> params)
   {
      return QueryParam.buildQuery(params, true, true);
   }

   /** Build query by concatenating different query parameters.
    * <i>key1=value1&key2=value2&...&keyN=valueN</i>
    * @param params List of query parameters
    * @param prependQuestionMark Prepend '?' to the query
    * @return Built query from query parameters
    */
   public static String buildQuery(LinkedList<QueryParam> params, boolean prependQuestionMark) {
      return QueryParam.buildQuery(params, prependQuestionMark, true);
   }

   /** Build query by concatenating different query parameters.
    * <i>key1=value1&key2=value2&...&keyN=valueN</i>
    * @param params List of query parameters
    * @param prependQuestionMark Prepend '?' to the query
    * @param escape Escape query characters and prepends them with URL percent signs
    * @return Built query from query parameters
    */
   public static String buildQuery(LinkedList<QueryParam> params, boolean prependQuestionMark, boolean escape)
   {
      // '?' goes before the first parameter only when prependQuestionMark is set, and '&' before every later
      // one. An empty list gives "". Example: a=1 and b="x y" give "?a=1&b=x+y".
      StringBuilder builder = new StringBuilder();
      int i=0;
         
      for (QueryParam param : params)
      {
         boolean first = (i == 0);
         
         if (prependQuestionMark && i == 0)
            builder.append('?');
         builder.append(param.toQueryPart(first, escape));
         i++;
      }

      return builder.toString();
   }
}
