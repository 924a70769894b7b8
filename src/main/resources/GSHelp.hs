<?xml version="1.0" encoding="UTF-8" ?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN" "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<!-- HelpLauncherが開くヘルプセット。各画面のトピックは GSHelp.jhm にある -->
<helpset version="2.0">
  <title>ヘルプ</title>
  <maps>
    <homeID>index.html</homeID>
    <mapref location="GSHelp.jhm"/>
  </maps>
</helpset>
