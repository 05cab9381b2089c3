<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="urn:com.cj.google" prefix="g" %>
<html><body>
<form><input name="url" size="60"> <input type="submit" value="Shorten"></form>
<g:short id="s" proxyHost="localhost" proxyPort="8081">${param.url}</g:short>
<p>Short: <%= s %></p>
<p>Long again: <g:unshort proxyHost="localhost" proxyPort="8081"><%= s %></g:unshort></p>
</body></html>
