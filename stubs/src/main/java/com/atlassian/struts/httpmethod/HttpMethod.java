// Stand-in for the Confluence API: the methods an action may permit.
package com.atlassian.struts.httpmethod;

public enum HttpMethod {
    GET, POST
}
