<?xml version="1.0" encoding="UTF-8"?>
<mixscene>
<title>Welcome</title>
<formpostname>welcome</formpostname>
<emptystring>Please fill in your name.</emptystring>
<data><item><name>page</name><value>welcome</value></item></data>
<mixitems>
<textitem><idx>1</idx><line><text>A text item, version #*VERSION*#</text></line></textitem>
<textitem><idx>2</idx><line><text color="0000CC">Text item with a link</text></line><icon>/info.png</icon><url>/hello.xml</url></textitem>
<imageitem><idx>3</idx><img>/img/logo.png</img><layout>center</layout></imageitem>
<extendedimageitem><idx>4</idx><img>/img/button.png</img><hover>/img/button-hover.png</hover><url>/hello.xml</url><cmdlabel>Open</cmdlabel></extendedimageitem>
<thumbitem><idx>5</idx><thumb>/img/thumb.png</thumb><block><line><text>Thumb item</text></line><line><text>with two lines</text></line></block><url>/hello.xml</url></thumbitem>
<textfielditem><idx>6</idx><name>name</name><label>Name</label><mandatory/></textfielditem>
<choiceitem><idx>7</idx><name>colour</name><label>Colour</label><type>exclusive</type><values><value>Red</value><value>Green</value><value>Blue</value></values></choiceitem>
<editablepopup><idx>8</idx><name>city</name><label>City</label><values><value><label>Amsterdam</label></value><value><label>Berlin</label></value></values></editablepopup>
<container><idx>9</idx><mixitems>
<textitem><idx>1</idx><line><text>Container item</text></line></textitem>
<textfielditem><idx>2</idx><name>note</name><label>Note</label></textfielditem>
</mixitems></container>
<fillitem><idx>10</idx><container><idx>1</idx><mixitems>
<textitem><idx>1</idx><line><text>Fill item</text></line></textitem>
</mixitems></container></fillitem>
<datetimeitem><idx>11</idx><format>%d %m %h:%M</format></datetimeitem>
<flowlayoutitem><idx>12</idx><content><text><content>Flow layout with a </content></text><link><content>link</content><command><text>Open</text><url>/hello.xml</url></command></link><br/><image><src>/img/thumb.png</src></image></content></flowlayoutitem>
<collapsable><textitem><idx>13</idx><line><text>Collapsable</text></line></textitem></collapsable>
<audiorecorder><idx>14</idx><name>voice</name></audiorecorder>
<fileitem><idx>15</idx><source>upload</source><type>1</type></fileitem>
<cacheupdprogress><idx>16</idx><label>Cache</label></cacheupdprogress>
<textitem><idx>17</idx><line><text>Rules &amp; Decisions Quiz</text></line><url>prj://splash</url></textitem>
<textitem><idx>18</idx><line><text>Town map</text></line><url>/poly/town.xml</url></textitem>
<textitem><idx>19</idx><line><text>Lists and photos</text></line><url>/lists/index.xml</url></textitem>
<textitem><idx>20</idx><line><text>Images over the socket</text></line><url>/mux.xml</url></textitem>
<textitem><idx>21</idx><line><text>Device: SMS, recorder, files</text></line><url>/device.xml</url></textitem>
<textitem><idx>21</idx><line><text>Navigation and errors</text></line><url>/nav/index.xml</url></textitem>
<flowlayoutitem><idx>22</idx><name>message</name><label>Message</label><editable/><smilies/><albums><baseurl>/album/</baseurl><album><title>Holiday</title><id>holiday?start=%START%&amp;end=%END%</id><count>5</count></album></albums></flowlayoutitem>
</mixitems>
<commands>
<command><text>Send</text><url>/send.jsp</url><prio>1</prio><formpost/></command>
<command><text>Post</text><url>/post.jsp</url><prio>2</prio><post/></command>
<separator><prio>3</prio></separator>
<command><text>Hello</text><url>/hello.xml</url><prio>4</prio></command>
<command><text>Back</text><url>cmd://BACK</url><prio>0</prio></command>
</commands>
<keymap><key0>/hello.xml</key0><star>cmd://RELOAD</star><hash>cmd://CLEARCACHE</hash></keymap>
</mixscene>
