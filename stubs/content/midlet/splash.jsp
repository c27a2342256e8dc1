<?xml version="1.0" encoding="UTF-8"?>
<mixscene><title>M2Active</title><mixitems>
<textitem><idx>1</idx><line><text align="3">M2Active splash from the content server</text></line></textitem>
<textitem><idx>2</idx><line><text align="3">version #*VERSION*#</text></line></textitem>
</mixitems><timeout>2000</timeout><timednext>/midlet/welcome.jsp</timednext></mixscene>
