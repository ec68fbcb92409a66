// Stand-in for the QuickConnect family's JSON library, which no registry here serves:
// the exception that JSONUtilities throws on text it cannot read or values it cannot write.
package org.quickconnect.family.json;

public class JSONException extends Exception {

    public JSONException(Throwable cause) {
        super(cause);
    }
}
