/*
 * Builds and sends one email over SMTP with JavaMail, using the server, sender address and sender
 * name from a mailer configuration. The subject, sender name and text are encoded as ISO-2022-JP.
 * Without attachments the message is single-part plain text; otherwise it is a multipart with the
 * text first and one base64 part per attachment. Any failure, including an invalid configuration,
 * reaches the caller as an exception.
 */
package com.cm55.gs.bl.mail;

import com.cm55.gs.db.mail.MailBody;
import com.cm55.gs.db.server.MailerConfig;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * Mailer
 */
public class MailSender {

  private static final Logger logger = LoggerFactory.getLogger(MailSender.class);

  /**
   * メール送信
   * 
   * @param config メール設定
   * @param recipient 送信先
   * @param subject 件名
   * @param mail 本文と添付
   */
  public static void send(MailerConfig config, String recipient, String subject, MailBody mail) throws Exception { 

    // Checked before anything is built, so no message is attempted with an invalid configuration.
    if (!config.isValid()) throw new Exception("メール設定が適切ではありません");

    if (logger.isTraceEnabled()) logger.trace("sendMail "+mail);
    if (logger.isTraceEnabled()) logger.trace(" message["+mail.message+"]");

    // Mailセッション
    Properties props = System.getProperties();
    // Writes the SMTP host into the JVM-wide system properties rather than into a separate
    // Properties object.
    props.put("mail.smtp.host", config.smtpServer);
    javax.mail.Session mailSession = javax.mail.Session.getDefaultInstance(props, null);

    // メッセージ
    MimeMessage mimeMessage = new MimeMessage(mailSession);

    // 発信者
    mimeMessage.setFrom(new InternetAddress(config.senderAddress, config.senderName, "iso-2022-jp"));

    // 送信先
    mimeMessage.setRecipients(Message.RecipientType.TO,  recipient);

    // 件名
    mimeMessage.setSubject(subject, "iso-2022-jp");

    // An empty attachment list takes the simpler single-part branch below.
    if (mail.attachments.size() != 0) {

      //マルチパートのインスタンスを作成
      Multipart multiPart = new MimeMultipart();

      //テキスト用のBodyPartを作成し、マルチパートに設定
      MimeBodyPart bodyPart = new MimeBodyPart();

      bodyPart.setText(mail.message, "iso-2022-jp");
      bodyPart.setHeader("Content-Type", "text/plain; charset=ISO-2022-JP");
      // 7bit fits ISO-2022-JP, which is itself a 7-bit encoding.
      bodyPart.setHeader("Content-Transfer-Encoding","7bit");
      multiPart.addBodyPart(bodyPart);

      //テキスト以外のBodyPartを作成
      for (MailBody.Attachment attach : mail.attachments) {
        MimeBodyPart bodyPart1 = new MimeBodyPart();
        ByteArrayDataSource source = new ByteArrayDataSource(attach.fileBytes, attach.mimeType);
        bodyPart1.setDataHandler(new DataHandler(source));
        // File names become B-encoded ISO-2022-JP words so that non-ASCII names survive in the
        // header.
        bodyPart1.setFileName(MimeUtility.encodeWord(attach.fileName,"ISO-2022-JP","B"));
        bodyPart1.setHeader("Content-Transfer-Encoding", "base64");
        bodyPart1.setHeader("Content-Type", attach.mimeType + ";");
        multiPart.addBodyPart(bodyPart1);
      }
      mimeMessage.setContent(multiPart);

    } else {
      // 本文設定
      mimeMessage.setText( mail.message, "iso-2022-jp");
      mimeMessage.setHeader("Content-Type", "text/plain; charset=ISO-2022-JP");
      mimeMessage.setHeader("Content-Transfer-Encoding","7bit");
    }

    // 送信日
    mimeMessage.setSentDate( new Date());

    // 送信
    Transport.send(mimeMessage);

  }
}
