/*
 * Turns the Aerospike client's asynchronous record callbacks into a blocking Iterator of
 * KeyRecord. The listener methods produce into a bounded queue, and hasNext consumes from it on
 * the reading thread. An END marker signals completion, while the valid flag and a stored
 * exception carry shutdown and failure across threads. Call hasNext before each next, since next
 * only returns the record that hasNext took.
 */
package com.aerospike.spark.query.listeners

import java.util.concurrent.{ArrayBlockingQueue, BlockingQueue}

import scala.util.control.Breaks.break

import com.aerospike.client.listener.RecordSequenceListener
import com.aerospike.client.query.KeyRecord
import com.aerospike.client.{AerospikeException, Key, Log, Record}
import org.apache.spark.internal.Logging

class RecordSequenceRecordSet(taskId: Long, capacity: Int)
  extends RecordSequenceListener with Logging with Iterator[KeyRecord] {
  /**
   * The capacity bounds buffered records, so onRecord blocks while the queue is full, holding back
   * the producer until the consumer takes.
   */
  private val queue: BlockingQueue[KeyRecord]     = new ArrayBlockingQueue(capacity)
  private var valid: Boolean                      = true
  private var record: KeyRecord                   = _
  private var exception: AerospikeException       = _
  /**
   * Sentinel with null key and record that marks the end of the stream in the queue.
   */
  private val END: KeyRecord                = new KeyRecord(null, null)

  private def checkForException(): Unit = {
    // If there has been an exception, abort and raise it again here
    if (exception != null) {
      abort()
      throw new RuntimeException(exception)
    }
  }

  /**
   * Clears pending records and enqueues END so that a consumer blocked in take wakes up and stops.
   */
  protected def abort(): Unit = {
    valid = false
    queue.clear()
    // Make room for the end marker, giving up if the queue can be neither offered to nor polled
    while (!queue.offer(END)) if (queue.poll eq null) {
      if (Log.debugEnabled) Log.debug(s"RecordSet $taskId both offer and poll failed on abort")
      break()
    }
  }

  def close(): Unit = {
    valid = false
  }

  def onRecord(key: Key, record: Record): Unit = {
    // Once invalid, throwing QueryTerminated makes the client stop delivering records.
    if (!valid) throw new AerospikeException.QueryTerminated()
    try queue.put(new KeyRecord(key, record))
    catch {
      case ie: InterruptedException =>
        if (Log.debugEnabled) Log.debug(s"RecordSet $taskId put interrupted")
        if (valid) abort()
        throw new AerospikeException.QueryTerminated()
    }
  }

  def onSuccess(): Unit = {
    if (!valid) return
    try queue.put(END)
    catch {
      case ie: InterruptedException =>
        if (Log.debugEnabled) Log.debug(s"RecordSet $taskId put interrupted")
        if (valid) abort()
    }
  }

  def onFailure(ae: AerospikeException): Unit = {
    // Stored before abort, so the consumer rethrows it, wrapped in RuntimeException, once it reads
    // END.
    exception = ae
    abort()
  }

  override def hasNext: Boolean = {
    if (!valid) {
      checkForException()
      return false
    }
    try record = queue.take
    catch {
      case ie: InterruptedException =>
        valid = false
        if (Log.debugEnabled) Log.debug(s"RecordSet $taskId take interrupted")
        return false
    }
    // On END the iteration ends. Otherwise the taken record stays in the record field for next to
    // return.
    if (record == END) {
      valid = false
      // If there has been an exception, raise it again here
      checkForException()
      false
    }
    else true
  }

  override def next(): KeyRecord = record
}
