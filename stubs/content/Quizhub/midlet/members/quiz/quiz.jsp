<?xml version="1.0" encoding="UTF-8"?>
<projectscene><title>Quiz</title><mixitems>
<textitem><idx>2</idx><line><text>Practice</text></line><url>prj://quiz/practice</url></textitem>
<textitem><idx>3</idx><line><text>Play (9 questions)</text></line><url>prj://quiz/playnew</url></textitem>
<textitem><idx>4</idx><line><text>Compete (18 questions)</text></line><url>prj://quiz/compete</url></textitem>
<textitem><idx>5</idx><line><text>Flight Mode</text></line><url>prj://flightmode</url></textitem>
</mixitems><commands><command><text>Home</text><url>/Quizhub/midlet/members/headlines/headlines.jsp</url><prio>1</prio></command><command><text>Back</text><url>cmd://BACK</url><prio>0</prio></command></commands></projectscene>
