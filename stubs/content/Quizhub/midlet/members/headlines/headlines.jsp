<?xml version="1.0" encoding="UTF-8"?>
<mixscene><title>Headlines</title><mixitems>
<textitem><idx>1</idx><line><text>Rules &amp; Decisions Quiz</text></line><url>/Quizhub/midlet/members/quiz/quiz.jsp</url></textitem>
<textitem><idx>2</idx><line><text>Welcome page</text></line><url>/midlet/welcome.jsp</url></textitem>
</mixitems><commands><command><text>Back</text><url>cmd://BACK</url><prio>0</prio></command></commands></mixscene>
