// Starts the hosts to try the programs against by hand, on loopback: a JMS broker with JNDI, an FTP server and
// a POP3S mail server (with SMTP to deliver mail to it). Stop it with Ctrl+C.
var broker = new org.apache.activemq.broker.BrokerService();
broker.setPersistent(false); broker.setUseJmx(false); broker.addConnector("tcp://127.0.0.1:61616"); broker.start();
new java.io.File("target/ftp-home").mkdirs();
var users = new org.apache.ftpserver.usermanager.PropertiesUserManagerFactory();
users.setPasswordEncryptor(new org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor());
var userManager = users.createUserManager();
var user = new org.apache.ftpserver.usermanager.impl.BaseUser();
user.setName("user"); user.setPassword("secret"); user.setHomeDirectory("target/ftp-home");
user.setAuthorities(java.util.List.of(new org.apache.ftpserver.usermanager.impl.WritePermission()));
userManager.save(user);
var factory = new org.apache.ftpserver.FtpServerFactory();
var listener = new org.apache.ftpserver.listener.ListenerFactory();
listener.setServerAddress("127.0.0.1"); listener.setPort(2121);
factory.addListener("default", listener.createListener()); factory.setUserManager(userManager); factory.createServer().start();
var mail = new com.icegreen.greenmail.util.GreenMail(new com.icegreen.greenmail.util.ServerSetup[] {
  new com.icegreen.greenmail.util.ServerSetup(3995, "127.0.0.1", "pop3s"),
  new com.icegreen.greenmail.util.ServerSetup(3025, "127.0.0.1", "smtp")});
mail.start(); mail.setUser("biff@localhost", "biff", "secret");
System.out.println("JMS on tcp://127.0.0.1:61616, FTP on 127.0.0.1:2121 (user/secret), POP3S on 127.0.0.1:3995 and SMTP on 127.0.0.1:3025 (biff/secret)");
Thread.sleep(Long.MAX_VALUE);
