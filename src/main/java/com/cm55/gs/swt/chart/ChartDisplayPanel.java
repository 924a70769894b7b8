/*
 * Shows a Swing chart inside an SWT Composite by way of an AWT Frame. A CardLayout switches
 * between two cards: the chart, with settings and print buttons, and a centred message label.
 * initialize builds the cards once the bound composite exists. clearChart, showChart and
 * showTooManyDataMessage only swap the chart and the visible card, so they must not run before
 * initialize.
 */
package com.cm55.gs.swt.chart;

import com.cm55.grid.CompositeItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class ChartDisplayPanel extends BasePanel {

  @Bound
  public Composite composite;

  private ChartPanel chartPanel;

  private JLabel messageLabel;

  private JPanel cardPanel;

  private CardLayout cardLayout;

  public ChartDisplayPanel() {
    // The single "composite" item fills the @Bound composite field that initialize passes to
    // SWT_AWT.new_Frame.
    this.panelItem = new FormItem(this, new CompositeItem("composite"));
  }

  @Override
  protected void initialize() {

    // カードパネル
    cardPanel = new JPanel();
    // The layout is kept in a field because every display method switches cards by the names
    // "chart" and "nothing" registered below.
    cardPanel.setLayout(cardLayout = new CardLayout());
    final Border border = new BevelBorder(BevelBorder.RAISED, Color.WHITE, Color.BLACK);
    cardPanel.setBorder(border);
    // CompositeにSWT/AWTのFrameを結合する。選ばれていないタブの中など、まだ描かれていない
    // Compositeに結合すると画面左上の別窓になるため、最初に描かれる時に結合する
    composite.addListener(SWT.Paint, new Listener() {
      public void handleEvent(Event e) {
        composite.removeListener(SWT.Paint, this);
        SWT_AWT.new_Frame(composite).add(cardPanel);
      }
    });

    JButton settingButton = new JButton("設定");
    settingButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        openPrintSettings();
      }
    });

    JButton printButton = new JButton("印刷");
    printButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        printChart();
      }
    });

    // チャートパネル
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new GridLayout(1, 2, 5, 5));
    buttonsPanel.add(settingButton);
    buttonsPanel.add(printButton);

    JPanel bottomPanel = new JPanel();
    bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    bottomPanel.setLayout(new BorderLayout());
    // EAST keeps the two equal-width buttons at the bottom-right corner, whatever the panel width.
    bottomPanel.add(buttonsPanel, BorderLayout.EAST);

    // Starts with no chart; showChart supplies one later through setChart.
    chartPanel = new ChartPanel(null);
    JPanel showPanel = new JPanel();
    showPanel.setLayout(new BorderLayout());
    showPanel.add(chartPanel, BorderLayout.CENTER);
    showPanel.add(bottomPanel, BorderLayout.SOUTH);
    cardPanel.add(showPanel, "chart");

    // 何も無いパネル
    JPanel nothingPanel = new JPanel();
    nothingPanel.setLayout(new BorderLayout());
    messageLabel = new JLabel();
    messageLabel.setHorizontalAlignment(JLabel.CENTER);
    nothingPanel.add(BorderLayout.CENTER, messageLabel);
    cardPanel.add(messageLabel, "nothing");

    // デフォルトは何も表示しない
    cardLayout.show(cardPanel, "nothing");

    // Replaces the empty label with the "no data or bad settings" text, so a fresh panel never
    // shows a blank card.
    clearChart();
  }

  public void clearChart() {
    showChart((JFreeChart)null);
  }

  public void showTooManyDataMessage() {
    // Takes the chart off the ChartPanel before showing the message, so the hidden chart card
    // keeps no old data.
    chartPanel.setChart(null);
    messageLabel.setText("表示可能データ量を超えています");
    cardLayout.show(cardPanel, "nothing");
  }

  public void showChart(JFreeChart chart) {
    // A null chart takes the message branch; clearChart passes null and so ends on the "nothing"
    // card.
    chartPanel.setChart(chart);
    if (chart != null)
      cardLayout.show(cardPanel, "chart");
    else {
      messageLabel.setText("表示データが無いか、設定が異常です");
      cardLayout.show(cardPanel, "nothing");
    }

  }

  public void printChart() {
    this.chartPanel.createChartPrintJob();
  }

  public void openPrintSettings() {
    // Opened through MessageDialogs.invokeLater rather than directly inside the AWT button
    // callback that calls this method.
    MessageDialogs.invokeLater(new Runnable() {
      public void run() {
        ChartSettingPanel.open(getShell());
      }
    });
  }
}
