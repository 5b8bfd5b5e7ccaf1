/*
 * Runs the WordReader spout alone as topology zmq-example on an in-process local cluster with
 * default settings.
 */
package com.jalvifen.storm.examples.zmq;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.topology.TopologyBuilder;

import com.jalvifen.storm.examples.zmq.spouts.WordReader;

public class TopologyMain {

  public static void main(String[] args) {
    TopologyBuilder builder = new TopologyBuilder();
    builder.setSpout("word-reader", new WordReader());

    LocalCluster cluster = new LocalCluster();
    // Nothing here shuts the cluster down.
    cluster.submitTopology("zmq-example", new Config(), builder.createTopology());
  }

}
