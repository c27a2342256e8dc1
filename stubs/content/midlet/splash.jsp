<?xml version="1.0" encoding="UTF-8"?>
<mixscene><title>Welcome</title><mixitems>
<textitem><idx>1</idx><line><text>M2Active splash from the content server</text></line></textitem>
</mixitems><timeout>2000</timeout><timednext>/hello.xml</timednext></mixscene>
