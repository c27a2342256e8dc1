/*
 * A single shared instance stores quiz data in three RecordStorage stores: questions, results and
 * a practice counter. Each save writes its fields with a DataOutputStream into one byte record and
 * adds it with addRecord. Each load takes a record through popRecord and reads the same fields
 * back in the same order. Question and result saves are skipped when the question store reports
 * less space than minFreeMemory. Failures are logged and swallowed, so a load then returns
 * whatever it had read, or a fresh object.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

public class QuizStore {

   /**
    * The smallest getAvailableSize result at which saves go ahead.
    */
   private static int minFreeMemory = 5000;

   private RecordStorage questionStore;
   private RecordStorage resultStore;
   private RecordStorage practiceStore;

   /**
    * Created as soon as the class loads, which opens all three stores.
    */
   private static QuizStore instance = new QuizStore();
   
   private QuizStore() {
      openStores();
   }
   
   private void openStores() {
      questionStore = new RecordStorage( "quiz_quistions" );

      resultStore = new RecordStorage( "quiz_results" );

      practiceStore = new RecordStorage( "practice_results" );
   }

   // store a question

   public void saveQuestion( QuizQuestion question ) {

      // Drops the question quietly when space is short; hasEnoughMemory logs the reason.
      if( !hasEnoughMemory() )
         return;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      DataOutputStream stream = new DataOutputStream( baos );

      try {
         // Five UTF strings followed by one char; loadQuestion must read them in exactly this
         // order.
         stream.writeUTF( question.getSituation() );
         stream.writeUTF( question.getAnswerA() );
         stream.writeUTF( question.getAnswerB() );
         stream.writeUTF( question.getAnswerC() );
         stream.writeUTF( question.getExplanation() );
         stream.writeChar( question.getCorrectAnswer() );

         // Get the byte array representation of the object

         byte[] bytes = baos.toByteArray();

         // Stored only after every field has been serialized, so a write that fails midway adds no
         // record.
         questionStore.addRecord( bytes );

      } catch( RecordStoreException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 54,
                 "failed to store questiondata: ",
                 ex.getMessage() );

      } catch( IOException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 57,
                 "failed to store questiondata: ",
                 ex.getMessage() );
      }

   }

   public QuizQuestion loadQuestion() {

      // Returned even when no record exists or reading fails, so callers get an empty question
      // rather than null.
      QuizQuestion result = new QuizQuestion();
      ByteArrayInputStream bais = null;

      try {
         // null when nothing is stored, in which case result keeps its initial values.
         byte[] bytes = questionStore.popRecord();

         if( bytes != null ) {
            bais = new ByteArrayInputStream( bytes );


            DataInputStream stream = new DataInputStream( bais );

            result.setSituation( stream.readUTF() );
            result.setAnswerA( stream.readUTF() );
            result.setAnswerB( stream.readUTF() );
            result.setAnswerC( stream.readUTF() );
            result.setExplanation( stream.readUTF() );
            result.setCorrectAnswer( stream.readChar() );

         }

      } catch( RecordStoreException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 85,
                 "failed to read quizdata: ",
                 ex.getMessage() );


      } catch( IOException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 88,
                 "failed to read quizdata: ",
                 ex.getMessage() );
      }

      return result;
   }

   // store the result

   public void saveResult( QuizResult result ) {
      if( !hasEnoughMemory() )
         return;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      DataOutputStream stream = new DataOutputStream( baos );

      try {
         // Two ints, matched by the two readInt calls in loadResult.
         stream.writeInt( result.correctCount );
         stream.writeInt( result.elapsedMillis );

         // Get the byte array representation of the object
         byte[] bytes = baos.toByteArray();

         resultStore.addRecord( bytes );

      } catch( RecordStoreException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 114,
                 "failed to store quizresults: ",
                 ex.getMessage() );

      } catch( IOException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 117,
                 "failed to store quizresults: ",
                 ex.getMessage() );
      }

   }

   public QuizResult loadResult() {
      QuizResult result = new QuizResult();
      ByteArrayInputStream bais = null;

      try {
         byte[] bytes = resultStore.popRecord();

         if( bytes != null ) {

            bais = new ByteArrayInputStream( bytes );

            DataInputStream stream = new DataInputStream( bais );

            result.correctCount = stream.readInt();
            result.elapsedMillis = stream.readInt();

         }

      } catch( RecordStoreException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 141,
                 "failed to read quizdata: ",
                 ex.getMessage() );

      } catch( IOException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 144,
                 "failed to read quizdata: ",
                 ex.getMessage() );
      }

      return result;
   }

   // practise questions

   public int incrementPracticeCount() {
      // first get the value
      int value = loadPracticeCount();

      // Example: a stored count of 4 is written back as 5 and returned; when nothing is stored or
      // reading fails, the count starts from 0.
      value++;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      DataOutputStream stream = new DataOutputStream( baos );

      try {
         stream.writeInt( value );

         // Get the byte array representation of the object

         byte[] bytes = baos.toByteArray();

         practiceStore.addRecord( bytes );

      } catch( RecordStoreException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 165,
                 "failed to store practiceQuestions_1: ",
                 ex.getMessage() );

      } catch( IOException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 168,
                 "failed to store practiceQuestions_2: ",
                 ex.getMessage() );
      }

      // The incremented value is returned even when storing it failed.
      return value;

   }

   public int loadPracticeCount() {

      // Stays 0 when no record is stored or reading fails.
      int result = 0;
      ByteArrayInputStream bais = null;

      try {
         byte[] bytes = practiceStore.popRecord();

         if( bytes != null ) {
            bais = new ByteArrayInputStream( bytes );

            DataInputStream stream = new DataInputStream( bais );

            result = stream.readInt();

         }

      } catch( RecordStoreException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 192,
                 "failed to read practiceQuestions: ",
                 ex.getMessage() );

      } catch( IOException ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 195,
                 "failed to read practiceQuestions: ",
                 ex.getMessage() );
      }

      return result;
   }

   // HELPERS

   public static QuizStore getInstance() {
      return instance;
   }

   /**
    * Record count of the question store, or 0 when the store throws; getResultCount does the same
    * for results.
    */
   public int getQuestionCount() {
	   int result = 0;
	   try {
		   result = questionStore.getRecordCount();
	   } catch (RecordStoreException ex) {
		Log.log( "error", "com.service2media.m2active.QuizRs", 212,"failed to getNumberOfRecords: ", ex.getMessage());
		   
	   }
	   return result;
   }
   
   public int getResultCount() {
	   int result = 0;
	   try {
		   result = resultStore.getRecordCount();
	   } catch (RecordStoreException ex) {
		Log.log( "error", "com.service2media.m2active.QuizRs", 222,"failed to getNumberOfRecords: ", ex.getMessage());
		   
	   }
	   return result;
   }

   /**
    * Measured on the question store only, also for saveResult. Any exception counts as not enough.
    * Example: 4999 logs the size and returns false, while 5000 returns true.
    */
   public boolean hasEnoughMemory() {
      int size = 0;

      try {
         size = questionStore.getAvailableSize();

         if( size >= minFreeMemory )
            return true;

         Log.log( "error", "com.service2media.m2active.QuizRs", 235,
                 "Rs memory too low: ",
                 size );
         return false;

      } catch( Exception ex ) {
         Log.log( "error", "com.service2media.m2active.QuizRs", 240,
                 "dataStore.getSizeAvailable failed" );
         Log.log( "error", "com.service2media.m2active.QuizRs", 242, ex.getMessage() );
         return false;
      }

   }
}
