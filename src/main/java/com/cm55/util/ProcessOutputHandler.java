/*
 * Drains a child process's standard output and standard error on background tasks submitted to
 * TaskExecutor. Each line, without its terminator, is passed to onOutputLine or onErrorLine. Both
 * pumps start reading inside the constructor, so the callbacks may run on pump threads before the
 * subclass constructor has finished. flush closes both streams and drops the pumps.
 */
package com.cm55.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * プロセス出力ハンドラー。
 * プロセスの標準出力と標準エラーを別々のスレッドで読み取り、
 * それぞれ一行ごとに呼び出す。
 */

public abstract class ProcessOutputHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ProcessOutputHandler.class);

  private Process process;

  private StreamPump errorPump;
  private StreamPump outputPump;

  public ProcessOutputHandler(Process process) {

    this.process = process;

    errorPump = new StreamPump(process.getErrorStream()) {
      protected void output(String line) {
        onErrorLine(line);
      }
    };

    outputPump = new StreamPump(process.getInputStream()) {
      protected void output(String line) {
        onOutputLine(line);
      }
    };
  }

  /**
   * ストリームをスレッド動作で読み取り、一行ずつ出力する。
   */
  private static abstract class StreamPump {

    private InputStream in;

    private StreamPump(final InputStream in) {
      this.in = in;

      // The task loops until readLine returns null at end of stream. An IOException, such as one
      // caused by close during a read, ends the task silently.
      TaskExecutor.submit(new Runnable() {
        @Override
        public void run() {
          String line;
          try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while (true) {
              line = reader.readLine();
              if (line == null)
                return;
              // Each stream calls back on its own task, so error and output callbacks can run at
              // the same time. CapturingProcessOutput synchronizes its callbacks for this reason.
              output(line);
            }
          } catch (IOException ex) {
            // 読み取り中の例外は無視する
          }
        }
      });
    }

    protected abstract void output(String line);

    void close() {
      try {
        in.close();
      } catch (IOException ex) {
        // クローズ時の例外は無視する
      }
    }
  }

  /**
   * プロセスからの読み取りストリームをクローズする。
   */
  public void flush() {
    // The null checks make a second flush do nothing.
    if (errorPump != null) {
      errorPump.close();
      errorPump = null;
    }
    if (outputPump != null) {
      outputPump.close();
      outputPump = null;
    }
  }

  /**
   * プロセスの標準エラーから読み取った一行ごとに呼び出される。
   */
  protected abstract void onErrorLine(String line);

  /**
   * プロセスの標準出力から読み取った一行ごとに呼び出される。
   */
  protected abstract void onOutputLine(String line);

  public static class ConsoleProcessOutput extends ProcessOutputHandler {

    public ConsoleProcessOutput(Process process) {
      super(process);
    }

    @Override
    protected void onErrorLine(String line) {
      System.out.println(line);
    }

    @Override
    protected void onOutputLine(String line) {
      System.err.println(line);
    }
  }

  public static class CapturingProcessOutput extends ProcessOutputHandler {

    /**
     * Both buffers are guarded by the synchronized callbacks while the pumps are still running.
     */
    private StringBuilder stdoutBuffer = new StringBuilder();
    private StringBuilder stderrBuffer = new StringBuilder();

    public CapturingProcessOutput(Process process) {
      super(process);
    }

    @Override
    protected synchronized void onErrorLine(String line) {
      System.out.println(line);
      stderrBuffer.append(line + "\n");
    }

    @Override
    protected synchronized void onOutputLine(String line) {
      stdoutBuffer.append(line + "\n");
    }

    public String getOutput() {
      // flush closes the streams without waiting for the pump tasks, so the returned text holds
      // only the lines delivered so far.
      flush();
      return stdoutBuffer.toString();
    }

    public String getErrorOutput() {
      flush();
      return stderrBuffer.toString();
    }
  }
}
