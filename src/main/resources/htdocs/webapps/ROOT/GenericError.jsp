<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %><!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<p><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("errorMsg"))) %></p>
</body>
</html>
